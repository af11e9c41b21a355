/*
 * Fills an HTML template from the app's assets with a body text and configured colours, then
 * adapts it to network state, text direction and link handling before it is shown in a WebView.
 * constructWebDetail reads the template through constructWebTemplate, substitutes the $...$
 * placeholders, turns plain URLs into anchors through linkLinks and, when offline, neutralises
 * links through disableLinks. loadWebPage then hands the finished string to a WebView with the
 * asset folder as base, so relative references in the template resolve against bundled files.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.Bidi;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebHelper {
	
	public static final String TAG = WebHelper.class.getName();

	/**
	 * Reads the asset line by line and joins the lines with no separator, since readLine drops
	 * terminators; any read failure is logged and yields null, which constructWebDetail treats as
	 * an empty template.
	 */
	private static String constructWebTemplate(Context context, String htmlFilename) {
		AssetManager am = context.getResources().getAssets();
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open(htmlFilename)));
			String line = null;
			while ((line = br.readLine()) != null){
				sb.append(line);
			}
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
			return null;
		}
		return sb.toString();
	}
	
	public static String constructWebDetail(Context context, String body, ConfigurationManager confMan) {
		return constructWebDetail(context, body, confMan, "htmltemplates/web_detail.html");
	}
	
	public static String constructWebDetail(Context context, String body, ConfigurationManager confMan, String htmlFilename) {
		
		String fullString = constructWebTemplate(context, htmlFilename);
	
		if (!Utils.isEmpty(fullString)) {
		
			fullString = StringHelper.replaceValues(fullString, "$body$", body);
	
			fullString = StringHelper.replaceValues(fullString, "$textcolor$", GraphicsHelper.removeAlpha(confMan.getListColorTextBody()));
			fullString = StringHelper.replaceValues(fullString, "$linkcolor$", GraphicsHelper.removeAlpha(confMan.getListColorTextInfo()));
	
			// Line breaks left at this point come from the substituted body or colour values, not
			// from the template, so only the content's own newlines become br tags.
			fullString = fullString.replaceAll("\n", "<br />");
	
			if (Utils.isNetworkUp()) {
				fullString = fullString.replace("$linkdisplay$", "").replace("$imgdisplay$", "display: block;");
			} else {
				fullString = fullString.replace("$linkdisplay$", "display: none;").replace("$imgdisplay$", "display: none;");
			}
			
			// The default direction only applies when the body has no strongly directional
			// characters; isLeftToRight is false as soon as the body holds any right-to-left run,
			// which adds the rtl class to the container element.
			Bidi bidi = new Bidi(body, Bidi.DIRECTION_LEFT_TO_RIGHT);
			if (!bidi.isLeftToRight()) {
				fullString = StringHelper.replaceValues(fullString, "class=\"container\"", "class=\"container rtl\"");
			}
	
			if(!"htmltemplates/news_detail.html".equals(htmlFilename)) {
				fullString = linkLinks(fullString);
			}
	
			if (Utils.isNetworkUp()) {
				fullString = StringHelper.replaceValues(fullString, "$imgdisplay$", "display: block;");
			} else {
				fullString = StringHelper.replaceValues(fullString, "$imgdisplay$", "display: none;");
				fullString = disableLinks(fullString); 
			}
		
		} else {
			// An unreadable or empty template gives an empty page rather than null.
			fullString = "";
		}
	
		return fullString;
	}
	
	public static void loadWebPage(WebView web, String formattedContent) {

		loadWebPage(web, formattedContent, "file:///android_asset/");
	}
	
	public static void loadWebPage(WebView web, String formattedContent, String baseUrl) {

		// A null WebView is ignored; clearing the cache with true also drops disk-cached files
		// before the new content loads.
		if(web != null) {
			web.clearCache(true);        	
			web.loadDataWithBaseURL(baseUrl, formattedContent, "text/html", "UTF-8", null);
		}
	}
	
	public static String disableLinks(String text) {
		String text_ = text;
		try {
			// Matches an href attribute quoted with single or double quotes, non-greedily up to
			// the first closing quote; errors are logged and the input is returned as is.
			String pattern = "href=(\"|')(.*?)(\"|')";
			text_ = text_.replaceAll(pattern, "<a href=\"javascript:void();\"");
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} 
		return text_;
	}

	
	public static String linkLinks(String text){
		
		String text_ = text;
		try {

			// Matches URLs with or without a leading protocol; protocol-less ones get http:// prepended.
			Pattern p = Pattern.compile("(?<=\\b|\\s|\\A| |<b>)(?<!\"[>]?|http[s]?://)(http[s]?://|www[.])[-a-z0-9+&@#/%?=~_()|!:,.;]*[-a-z0-9+&@#/%!=~_()|]", Pattern.CASE_INSENSITIVE);        		    
			// The lookbehinds keep a URL from matching directly after a quote, after a quote
			// followed by a closing angle bracket, or after an existing scheme, so href values and
			// anchor text already in the markup are not wrapped again.
			Matcher m = p.matcher(text_);
			StringBuffer sb = new StringBuffer();
			
			while(m.find()){
				String urlStr = m.group();
				if( urlStr.indexOf("href") < 0 ){
					if(urlStr.startsWith("(") && urlStr.endsWith(")")){
						urlStr = urlStr.substring(1, urlStr.length() - 1);
					}
					String newUrl = urlStr;
					if (!newUrl.toLowerCase().startsWith("http://") && !newUrl.toLowerCase().startsWith("https://")) {
						newUrl = "http://" + newUrl;
					}
					// Each match is replaced where it stands, as literal text; any failure is caught
					// and logged, returning the text unchanged.
					m.appendReplacement(sb, Matcher.quoteReplacement(StringHelper.formatString(urlStr, "<a href=\"%s\">%s</a>", newUrl, urlStr)));
				}
			}
			// appendTail copies the text after the last match; with no matches the result equals
			// the input.
			m.appendTail(sb);
			text_ = sb.toString();
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		}
		
		return text_;
	}
}
