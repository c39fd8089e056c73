package com.adobe.fmdita.output;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;

/**
 * A preset of a map as listed for map collections: name, title, type and whether it is a global
 * (folder profile) preset.
 */
public class OutputMapCollection {

	@Expose
	private final String outputName;
	@Expose
	private final String outputTitle;
	@Expose
	private final String outputType;
	@Expose
	private final boolean global;

	/**
	 * The preset must not be null. Name and title are copied as they are.
	 */
	public OutputMapCollection(Preset preset, boolean global) {
		this.outputName = preset.outputName;
		this.outputTitle = preset.outputTitle;
		// The type is stored by name; a null type stays null.
		this.outputType = preset.outputType == null ? null : preset.outputType.toString();
		this.global = global;
	}

	/** @return one entry per preset, in order; an empty list for null */
	public static List<OutputMapCollection> getOutMapCollectionList(List<Preset> presets, boolean global) {
		List<OutputMapCollection> list = new ArrayList<>();
		if (presets != null) {
			for (Preset preset : presets) {
				list.add(new OutputMapCollection(preset, global));
			}
		}
		return list;
	}
}
