/*
 * Wraps a single reusable twitter-text Extractor and copies its URL entities into this class's
 * Entity, whose fields are public and final.
 */
package jp.ralnetro.android.snapdance.sns;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the URLs in a tweet. The finding is handed on to twitter-text's Extractor; its entities
 * are copied into ones whose fields can be read directly.
 */
public class Extractor {

	/**
	 * The constructor is package-private, so only code in this package creates entities.
	 */
	public static class Entity {
		public final int start;			// 開始インデックス
		public final int end;			// 終了インデックス(含まない)
		public final String value;		// URL文字列

		Entity(int start, int end, String value) {
			this.start = start;
			this.end = end;
			this.value = value;
		}
	}

	private final com.twitter.twittertext.Extractor mExtractor = new com.twitter.twittertext.Extractor();

	/**
	 * テキスト中のURLを位置付きで取得
	 * @param text テキスト
	 * @return URLの一覧(出現順)
	 */
	public List<Entity> extractURLsWithIndices(String text) {
		// A new list is built on every call; it is empty when the text holds no URL.
		List<Entity> urls = new ArrayList<Entity>();
		for (com.twitter.twittertext.Extractor.Entity entity : mExtractor.extractURLsWithIndices(text)) {
			urls.add(new Entity(entity.getStart(), entity.getEnd(), entity.getValue()));
		}
		return urls;
	}
}
