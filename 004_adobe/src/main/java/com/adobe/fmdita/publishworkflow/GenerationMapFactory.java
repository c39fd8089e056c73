/*
 * Picks the GenerationMapper for an output type. Only AEMSITE is handled; any other type logs a
 * warning and returns null, so callers must check the result.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.GenerationMapper;
import com.adobe.fmdita.output.OutputType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerationMapFactory {

	private static final Logger log = LoggerFactory.getLogger(GenerationMapFactory.class);
	
	public static GenerationMapper getMapper(OutputType type, String publishContextID){
		switch(type){
		case AEMSITE:
			return new GenerationMapperAEMSite(publishContextID);
			default: 
				log.warn("Error: Unknown output type {}. Could not create mapper object", type);
				return null;
		}
	}
}
