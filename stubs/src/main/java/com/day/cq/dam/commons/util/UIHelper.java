// Stand-in for a host API (DAM API: helpers for the asset UI), written from this project's callers.
package com.day.cq.dam.commons.util;

public class UIHelper {
}
