package com.adobe.fmdita.templates;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

import com.adobe.fmdita.common.AssetType;
import com.adobe.fmdita.ditatopic.CreateDitaTopic;

/**
 * Gives the creator of new topics or maps from templates.
 */
@Component(immediate = true)
@Service(CreateTemplateFactory.class)
public class CreateTemplateFactory {

	public ICreateTemplate getInstance(AssetType type) {
		// Every type other than MAP, including null, gets a topic creator. Each call returns a new
		// instance.
		return type == AssetType.MAP ? new CreateDitaMap() : new CreateDitaTopic();
	}
}
