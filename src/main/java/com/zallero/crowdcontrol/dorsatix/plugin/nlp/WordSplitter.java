/*
 * Splits a paragraph into word tokens with an OpenNLP learned tokenizer. Its model is read once
 * per instance from model/en-token.bin on the classpath, and any load failure is rethrown from the
 * constructor as a RuntimeException.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.nlp;

import com.zallero.crowdcontrol.dorsatix.plugin.text.ContentSplitter;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.tokenize.Tokenizer;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;

public class WordSplitter implements ContentSplitter {
	
	private TokenizerModel tokenizerModel;
	
	
	public WordSplitter() {
		try (InputStream tokenIn = getClass().getClassLoader().getResourceAsStream("model/en-token.bin")) {
			tokenizerModel = new TokenizerModel(tokenIn);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public List<String> split(String paragraph) {
		// A fresh tokenizer per call leaves the model as the only state that calls share.
		Tokenizer tokenizer = new TokenizerME(tokenizerModel);
		String[] tokens = tokenizer.tokenize(paragraph);
		return Arrays.asList(tokens);
	}

}
