/*
 * Carries a news list response as three public lists, news items, integer pairs and ids, all
 * starting null.
 */
package at.meldalin.quatscha.response;

import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.util.Pair;

import java.util.ArrayList;

public class NewsListResponse {

	public ArrayList<NewsItem> newsItems;
	public ArrayList<Pair<Integer, Integer>> pairs;
	public ArrayList<Integer> ids;

}
