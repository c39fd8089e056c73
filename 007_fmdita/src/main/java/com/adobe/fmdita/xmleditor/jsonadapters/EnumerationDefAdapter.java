package com.adobe.fmdita.xmleditor.jsonadapters;

import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectDef;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang.StringUtils;

/**
 * A basic implementation to enable serializing EnumerationDef into JSON
 * 
 *
 */
public class EnumerationDefAdapter extends TypeAdapter<EnumerationDef> {

	/**
	 * Write the object as a JSON object
	 */
	@Override
	public void write(JsonWriter writer, EnumerationDef t) throws IOException {
		// A null definition is written as JSON null, not as an empty object.
		if (t==null) {
			writer.nullValue();
		} else {
			writer.beginObject();
			writer.name("attributeName").value(t.getAttributeName());
			writer.name("elementName").value(t.getElementName());
			// A null root subject definition leaves "subjectDefs" as an empty array.
			writer.name("subjectDefs").beginArray();
			writeSubjectDef(writer, t.getSubjectDef());
			writer.endArray();
			writer.endObject();
		}

	}

	/**
	 * Traverse the tree representing the enumeration form breadth first search and write the lists
	 * 
	 * @param writer
	 * @param subjectDef
	 * @throws IOException
	 */
	private void writeSubjectDef(JsonWriter writer,SubjectDef subjectDef) throws IOException {
		// Adding the nodes in our array so we can do breadth first search.
		Queue<SubjectDef> list = new ArrayDeque<SubjectDef>();
		// The root is written as the first array entry; children with a title or their own
		// children are queued and written later as separate entries, so the array is in
		// breadth-first order.
		SubjectDef defNode = subjectDef;
		while (defNode!=null) {
			writer.beginObject();
			writer.name("title").value(defNode.getTitle());
			// write the value list
			writer.name("keys").beginArray();
			for (String value:defNode.getValues()) {
				writer.value(value);
			}
			writer.endArray();
			// write the domains/parents/non-leafs
			writer.name("values").beginArray();
			List<SubjectDef> children = defNode.getChildren();
			for (SubjectDef subNode:children) {
				// Children with a blank title and no children of their own get no entry; their
				// values appear only inline under the parent's "values".
				if(!StringUtils.isBlank(subNode.getTitle()) || !subNode.getChildren().isEmpty()) {
					list.offer(subNode);
				}
				// Every child's values are listed under the parent, whether or not the child is
				// also queued.
				for (String value:subNode.getValues()) {
					writer.value(value);
				}
			}

			writer.endArray();

			writer.endObject();
			// Now get the next node.
			defNode = list.poll();
		}
	}
	

	/**
	 * Deserialization is not supported, so this adapter works in one direction only.
	 */
	@Override
	public EnumerationDef read(JsonReader reader) throws IOException {
		// TODO Implement METHOD
		throw new UnsupportedOperationException("Not implemented yet.");
	}

}
