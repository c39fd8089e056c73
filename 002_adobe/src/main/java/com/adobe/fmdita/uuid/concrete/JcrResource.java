/*
 * Wraps one repository file together with the objects that read, convert and write it; all but the
 * path and uuid are set through setters. Reading goes through reader and then ddc_reader. A DITA
 * document is written by parsing it with ddc_writer and then either running the post-processing
 * chain, with the document, converter and writer placed on the pojo, or writing it directly,
 * followed by writer.commit. Without ddc_writer the bytes are written as they come, and reader or
 * writer must be set before the matching calls.
 */
package com.adobe.fmdita.uuid.concrete;

import javax.jcr.RepositoryException;

import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.InputStreamReader;
import com.adobe.fmdita.uuid.InputStreamWriter;
import com.adobe.fmdita.uuid.ReferenceStore;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.InputStream;

import javax.jcr.version.Version;

import org.w3c.dom.Document;

/**
 * A file of the repository as the editor and the jobs see it: read through the reader converter
 * (references as paths), written through the writer converter (references as UUIDs) and then
 * post-processed again (links and metadata of the new content).
 */
public class JcrResource {
	private final String path;
	private final String uuid;
	private CORPostProcessPOJO pojo;
	private ReferenceStore rds;
	private DitaDocumentConverter ddc_reader;
	private DitaDocumentConverter ddc_writer;
	private InputStreamReader reader;
	private InputStreamWriter writer;
	private COR<CORPostProcessPOJO> chain;

	public JcrResource(String path, String uuid) {
		this.path = path;
		this.uuid = uuid;
		// Every new resource starts with the default chain; setChain can replace it or set it to
		// null.
		this.chain = defaultChain();
	}

	/** After new content: links, metadata, writing, and the modify stamp. */
	private static COR<CORPostProcessPOJO> defaultChain() {
		COR<CORPostProcessPOJO> start = new CORDitaMetadata();
		// With setNextCOR returning its argument, as CORDefaultPostProcess does, this builds
		// CORDitaMetadata -> CORReferenceCache -> CORSerialization -> CORSave.
		start.setNextCOR(new CORReferenceCache()).setNextCOR(new CORSerialization()).setNextCOR(new CORSave());
		return start;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		// Path /content/a.dita with uuid u1 prints "/content/a.dita (u1)".
		return path + (uuid == null ? "" : " (" + uuid + ")");
	}

	public void setPojo(CORPostProcessPOJO pojo) {
		this.pojo = pojo;
	}

	public void setRds(ReferenceStore rds) {
		this.rds = rds;
	}

	public DitaDocumentConverter getDdc_reader() {
		return ddc_reader;
	}

	public void setDdc_reader(DitaDocumentConverter ddc_reader) {
		this.ddc_reader = ddc_reader;
	}

	public DitaDocumentConverter getDdc_writer() {
		return ddc_writer;
	}

	public void setDdc_writer(DitaDocumentConverter ddc_writer) {
		this.ddc_writer = ddc_writer;
	}

	public void setReader(InputStreamReader reader) {
		this.reader = reader;
	}

	public void setWriter(InputStreamWriter writer) {
		this.writer = writer;
	}

	public void setChain(COR<CORPostProcessPOJO> chain) {
		this.chain = chain;
	}

	public InputStream readResourceAsStream() throws Exception {
		InputStream in = reader.read();
		// Without ddc_reader the raw stream is returned unconverted.
		return ddc_reader == null ? in : ddc_reader.stream2stream(path, in);
	}

	public Document readResourceAsDoc() throws Exception {
		if (ddc_reader == null) {
			throw new ApplicationException(path + " is not a DITA document");
		}
		// try-with-resources closes the repository stream after parsing, whereas the stream from
		// readResourceAsStream is left to the caller to close.
		try (InputStream in = reader.read()) {
			return ddc_reader.stream2doc(path, in);
		}
	}

	public InputStream readVersionAsStream(Version version) throws ApplicationException, RepositoryException {
		// Reads the frozen node's content directly and does not use reader, but converts it with
		// the same ddc_reader as the current file.
		InputStream in = new JcrInputStreamReader(version.getFrozenNode()).read();
		try {
			return ddc_reader == null ? in : ddc_reader.stream2stream(path, in);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ApplicationException("Unable to read " + path + ": " + e.getMessage(), e);
		}
	}

	/** Writes the content; a DITA document is converted and post-processed, and saved. */
	public void writeStreamToResource(InputStream stream) throws ApplicationException, RepositoryException {
		try {
			write(stream);
		} catch (ApplicationException | RepositoryException e) {
			// Exceptions of a declared type are rethrown unchanged, and the rest are wrapped with
			// the path.
			throw e;
		} catch (Exception e) {
			throw new ApplicationException("Unable to write " + path + ": " + e.getMessage(), e);
		}
	}

	private void write(InputStream stream) throws Exception {
		if (ddc_writer == null) {
			// Non-DITA content is written byte for byte and committed at once.
			writer.write(stream);
			writer.commit();
			return;
		}
		// Parsing through the writer converter already rewrites the references once.
		Document doc = ddc_writer.stream2doc(path, stream);
		if (pojo == null || chain == null) {
			// The new converter is used for the second conversion in doc2stream and stays on
			// ddc_writer for later writes as well.
			ddc_writer.setConverter(new DefaultConverter());
			writer.write(ddc_writer.doc2stream(path, doc));
			writer.commit();
			return;
		}
		// The steps take the document, the converter and the writer from these fields of the pojo.
		pojo.doc = doc;
		pojo.ddc = ddc_writer;
		pojo.writer = writer;
		new CORChain(pojo, chain).execute();
		// The commit runs after the chain returns, even if a step ended it early, but it is
		// skipped when the chain throws.
		writer.commit();
	}
}
