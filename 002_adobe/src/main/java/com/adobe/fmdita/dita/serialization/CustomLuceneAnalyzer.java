/*
 * Lucene analyzer chain: the standard tokenizer, then lower-casing, then removal of Lucene's
 * English stop words.
 */
package com.adobe.fmdita.dita.serialization;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Splits text into words, lower-cased, without English stop words: "The Quick Fox" gives
 * "quick fox".
 */
public class CustomLuceneAnalyzer extends Analyzer {

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		StandardTokenizer source = new StandardTokenizer();
		TokenStream result = new LowerCaseFilter(source);
		// Runs after lower-casing because the stop set holds lower-case words, so "The" is removed
		// only once it has become "the".
		result = new StopFilter(result, EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
		return new TokenStreamComponents(source, result);
	}
}
