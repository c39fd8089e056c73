// Stand-in for a host API (DAM API: language copies of assets), written from this project's callers.
package com.day.cq.dam.commons.util;

public class DamLanguageUtil {
}
