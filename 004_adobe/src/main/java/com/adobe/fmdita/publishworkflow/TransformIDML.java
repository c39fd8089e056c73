/*
 * Runs one Saxon XSLT transformation from a source XML file to an indented XML output file,
 * passing stylesheet parameters read from a Properties object. Most path-valued settings go
 * through PathUtils.safePath first. One parameter, unembedMediaAbsolute, is built here from
 * outputDir, the source name and unembedMediaRelative. Saxon API errors raised while compiling,
 * parsing or transforming are logged and appended to the caller's logs buffer instead of being
 * rethrown.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.PathUtils;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformIDML {

	protected static final Logger log = LoggerFactory.getLogger(TransformIDML.class);

	/**
	 * Property key that is also read directly when building the absolute media location below.
	 */
	public static final String UNEMBED_MEDIA_RELATIVE = "unembedMediaRelative";

	public static final String OUTPUT_DIR = "outputDir";

	public static void xslTransform(String sourceXml, String xsl, String outputXml, Properties config, String sourceName,
			StringBuffer logs) throws SaxonApiException {

		// Platform line separator placed before the message appended to logs on failure.
		String ls = System.getProperty("line.separator");

		try {
			TransformationLogListener xslTransformListener = new TransformationLogListener();

			// Passing true asks Saxon for a licensed-edition configuration rather than the
			// open-source one.
			Processor proc = new Processor(true);
			XsltCompiler comp = proc.newXsltCompiler();
			XsltExecutable exp = comp.compile(new StreamSource(new File(xsl)));
			XdmNode source = proc.newDocumentBuilder().build(new StreamSource(new File((sourceXml))));

			Serializer out = proc.newSerializer();

			out.setOutputProperty(Serializer.Property.METHOD, "xml");
			out.setOutputProperty(Serializer.Property.INDENT, "yes");
			out.setOutputFile(new File(outputXml));

			XsltTransformer trans = exp.load();
			trans.setInitialContextNode(source);
			trans.setDestination(out);

			// Attached before transform(), so stylesheet errors raised while it runs go to the
			// listener's in-memory buffer.
			xslTransformListener.attachErrorListener(trans);

			// Joined between "topics" and unembedMediaRelative; the default file system parser
			// treats the doubled slash as one separator.
			String sep = "//";

			XdmValue UG;
			// Only the exact string "false" turns unembedGraphics off; any other value, including
			// "FALSE", turns it on, and the property must be present because equals is called on
			// its value.
			if (config.getProperty("unembedGraphics").equals("false")) {
				UG = new XdmValue(new XdmAtomicValue(false));
			} else {
				UG = new XdmValue(new XdmAtomicValue(true));
			}
			QName qnUG = new QName("unembedGraphics");
			trans.setParameter(qnUG, UG);

			QName qnMR = new QName("mediaRelative");
			XdmValue MR = new XdmValue(
					new XdmAtomicValue(PathUtils.safePath(config.getProperty("mediaRelative"), false)));
			trans.setParameter(qnMR, MR);

			QName qnUMR = new QName("unembedMediaRelative");
			XdmValue UMR = new XdmValue(
					new XdmAtomicValue(PathUtils.safePath(config.getProperty("unembedMediaRelative"), false)));
			trans.setParameter(qnUMR, UMR);

			QName qnDebug = new QName("debug");
			// debug and schemaType are passed as raw strings, without safePath.
			XdmValue debug = new XdmValue(new XdmAtomicValue(config.getProperty("debug")));
			trans.setParameter(qnDebug, debug);

			QName qnSchemaType = new QName("schemaType");
			XdmValue schemaType = new XdmValue(new XdmAtomicValue(config.getProperty("schemaType")));
			trans.setParameter(qnSchemaType, schemaType);

			QName qnMapStyle = new QName("mapLocation");
			XdmValue mapStyle = new XdmValue(
					new XdmAtomicValue(PathUtils.safePath(config.getProperty("mapLocation"), false)));
			trans.setParameter(qnMapStyle, mapStyle);

			QName qnDoctypes = new QName("doctypes");
			XdmValue doctypes = new XdmValue(
					new XdmAtomicValue(PathUtils.safePath(config.getProperty("doctypes"), true)));
			trans.setParameter(qnDoctypes, doctypes);

			QName qnTempDir = new QName("tempDir");
			XdmValue tempDir = new XdmValue(
					new XdmAtomicValue(PathUtils.safePath(config.getProperty("tempDir"), false)));
			trans.setParameter(qnTempDir, tempDir);

			QName qnWorkingDir = new QName("workingDir");
			XdmValue workingDir = new XdmValue(
					new XdmAtomicValue(PathUtils.safePath(config.getProperty("workingDir"), false)));
			trans.setParameter(qnWorkingDir, workingDir);

			QName qnOutputDir = new QName(OUTPUT_DIR);
			XdmValue outputDir = new XdmValue(
					new XdmAtomicValue(PathUtils.safePath(config.getProperty(OUTPUT_DIR), false)));
			trans.setParameter(qnOutputDir, outputDir);

			FileSystem fs = FileSystems.getDefault();
			Path output = fs.getPath(config.getProperty(OUTPUT_DIR) + sourceName);
			Path unembedMediaRel = fs
					.getPath("topics" + sep + config.getProperty(UNEMBED_MEDIA_RELATIVE));

			Path pathUMA = output.resolve(unembedMediaRel);
			String unembedMediaAbs = pathUMA.normalize().toUri().toString();

			QName qnUMA = new QName("unembedMediaAbsolute");
			XdmValue UMA = new XdmValue(new XdmAtomicValue(unembedMediaAbs));
			trans.setParameter(qnUMA, UMA);

			// Writes the result to outputXml through the serializer set as the destination.
			trans.transform();

		} catch (SaxonApiException ex) {
			// The exception is not rethrown, so callers see the failure only as this warning and
			// the text appended to logs.
			log.warn("Error: SaxonApiException while transforming IDML content : ", ex);
			logs.append(ls).append("SaxonApiException while transforming IDML content : " + ex.getMessage());
			ex.printStackTrace();
		}
	}

}
