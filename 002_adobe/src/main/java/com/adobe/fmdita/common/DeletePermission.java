/*
 * Lists the delete permission settings with the string value each is stored as; fromValue maps a
 * string back to its constant by exact, case-sensitive match and returns null for an unknown or
 * null string.
 */
package com.adobe.fmdita.common;

public enum DeletePermission {
	ALLOW_UNSAFE_DELETE_FOR_ALL("allow_unsafe_delete_for_all"), ALLOW_UNSAFE_DELETE_FOR_DELETE_ASSETS_GROUP(
			"allow_unsafe_delete_for_delete_assets_group"), BLOCK_UNSAFE_DELETE_FOR_ALL(
					"block_unsafe_delete_for_all");

	String value;

	DeletePermission(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static DeletePermission fromValue(String value) {
		for (DeletePermission deletePermission : DeletePermission.values()) {
			if (deletePermission.getValue().equals(value)) {
				return deletePermission;
			}
		}
		return null;
	}
}
