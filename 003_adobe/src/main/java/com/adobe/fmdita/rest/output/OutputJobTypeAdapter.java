/*
 * Gson adapter that writes an OutputJob as a flat JSON object with eight fixed keys, taking the
 * type and title from the job's preset. Reading is unsupported, so this adapter only serialises.
 * The public constants hold the same key strings that write uses literally.
 */
package com.adobe.fmdita.rest.output;

import com.adobe.fmdita.output.OutputJob;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class OutputJobTypeAdapter extends TypeAdapter<OutputJob> {
    public static final String OUTPUT_JOB_ID = "jobId";
    public static final String OUTPUT_MAP = "map";
    public static final String OUTPUT_MAP_TITLE = "mapTitle";
    public static final String OUTPUT_TYPE = "outputType";
    public static final String OUTPUT_TITLE = "outputTitle";
    public static final String OUTPUT_INITIATOR = "initiator";
    public static final String OUTPUT_GENERATED_TIME = "generatedTime";
    public static final String OUTPUT_STATUS = "outputStatus";

    public OutputJobTypeAdapter() {
    }

    @Override
    public void write(JsonWriter writer, OutputJob t) throws IOException {
        writer.beginObject();
        writer.name("jobId");
        // The job ID is written as its toString form rather than as a nested object.
        writer.value(t.getJobId().toString());
        writer.name("map");
        writer.value(t.getMap());
        writer.name("mapTitle");
        writer.value(t.getMapTitle());
        writer.name("outputType");
        // The preset's output type is written via toString, so the JSON holds its text form.
        writer.value(t.getPreset().outputType.toString());
        writer.name("outputTitle");
        writer.value(t.getPreset().outputTitle);
        writer.name("initiator");
        writer.value(t.getInitiator());
        writer.name("generatedTime");
        // The job's start time is written under the generatedTime key.
        writer.value(t.getStartTime());
        writer.name("outputStatus");
        // The status field is always written as an empty string here; no job data fills it.
        writer.value("");
        writer.endObject();
    }

    @Override
    public OutputJob read(JsonReader reader) throws IOException {
        // Any attempt to deserialise an OutputJob through this adapter throws.
        throw new UnsupportedOperationException("Not supported.");
    }
}
