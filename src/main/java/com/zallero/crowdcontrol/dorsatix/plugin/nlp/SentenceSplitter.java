/*
 * Splits a paragraph into sentences with an OpenNLP sentence detector. The model is read once per
 * instance from the classpath resource model/en-sent.bin, and any load failure is rethrown from
 * the constructor as a RuntimeException.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.nlp;

import com.zallero.crowdcontrol.dorsatix.plugin.text.ContentSplitter;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;

public class SentenceSplitter implements ContentSplitter {

	private SentenceModel model;

	public SentenceSplitter() {
		try (InputStream modelIn = getClass().getClassLoader().getResourceAsStream("model/en-sent.bin")) {
			model = new SentenceModel(modelIn);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public List<String> split(String paragraph) {
		// A new detector is built on each call, so calls share only the loaded model.
		SentenceDetectorME sentenceDetector = new SentenceDetectorME(model);
		String[] sentences = sentenceDetector.sentDetect(paragraph);
		return Arrays.asList(sentences);
	}

}
