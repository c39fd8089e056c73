package com.adobe.fmdita.xmleditor.dto;

/**
 * A map creation result with the HTTP status to answer with: 201 when made at once, 202 when a
 * job was started.
 */
public class CreateDitamapResponseAndStatusCodeDTO {

	private final CreateDitamapResponseDTO dto;
	/**
	 * 201 when the map was made at once, 202 when a job was started. Both values are fixed at
	 * construction.
	 */
	private final int statusCode;

	public CreateDitamapResponseAndStatusCodeDTO(CreateDitamapResponseDTO dto, int statusCode) {
		this.dto = dto;
		this.statusCode = statusCode;
	}

	public CreateDitamapResponseDTO getDto() {
		return dto;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
