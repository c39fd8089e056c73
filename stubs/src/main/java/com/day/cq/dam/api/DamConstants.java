// Stand-in for a host API (DAM API: names of DAM node types and properties), written from this project's callers.
package com.day.cq.dam.api;

public interface DamConstants {

    String NT_DAM_ASSET = "dam:Asset";
}
