// Stand-in for a host API (i18n API: message translation), written from this project's callers.
package com.day.cq.i18n;

public class I18n {
}
