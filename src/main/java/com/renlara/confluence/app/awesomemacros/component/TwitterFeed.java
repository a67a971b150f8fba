/*
 * Renders a feed of Instagram posts as a block macro, with no license check. execute requires a
 * web resource and renders rrss-feed with a context built by getTemplateContext. That method
 * fetches the account JSON for the "name" parameter through getInstagramFeed, turns up to
 * "entries" posts into FeedItemVO objects with getFeedItems, and then copies in all macro
 * parameters. Each render makes a fresh HTTP request. Fetch or parse failures are logged and yield
 * no items instead of an exception.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.vo.FeedItemVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class TwitterFeed implements Macro {

	private final Logger log = LoggerFactory.getLogger(TwitterFeed.class);

	@ComponentImport
	private PageBuilderService pageBuilderService;
	@ConfluenceImport
	private PageManager pageManager;
	@ConfluenceImport
	private SettingsManager settingsManager;
	@ConfluenceImport
	private SpaceManager spaceManager;
	@ConfluenceImport
	private DateFormatService dateFormatService;

	/**
	 * The class implements Macro directly, so no license service is injected and execute never
	 * checks one.
	 */
	@Autowired
	public TwitterFeed(PageBuilderService pageBuilderService,
			PageManager pageManager,
			SettingsManager settingsManager,
			SpaceManager spaceManager,
			DateFormatService dateFormatService) {
		this.pageBuilderService = pageBuilderService;
		this.pageManager = pageManager;
		this.spaceManager = spaceManager;
		this.dateFormatService = dateFormatService;
		this.settingsManager = settingsManager;
	}

	@Override
	public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {
		// The required web resource belongs to a different plugin key from the bulma resource used
		// by the other macros.
		this.pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.vcomponents:ats-summary-resources");
		return VelocityUtils.getRenderedTemplate("templates/rrss-feed.vm", getTemplateContext(params));
	}

	private Optional<JSONObject> getInstagramFeed(String name) {
		// try-with-resources closes the client on every path, and the inner finally closes the
		// response.
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

			HttpGet httpget = new HttpGet(System.getProperty("awesome-macros.instagram.url", "https://www.instagram.com/") + name + "/?__a=1");
			httpget.addHeader("accept", "application/json;odata=verbose");

			this.log.debug("Executing request {}", httpget.getRequestLine());

			CloseableHttpResponse response = httpclient.execute(httpget);

			try {
				this.log.debug("Request result {}", response.getStatusLine());

				// Only 2xx statuses are parsed; any other status logs a warning and returns empty.
				if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
					String document = EntityUtils.toString(response.getEntity());
					// A body that is not a JSON object throws here and lands in the catch below,
					// which also returns empty.
					JSONObject json = new JSONObject(document);
					this.log.debug("Document content {}", json.toString());
					EntityUtils.consume(response.getEntity());
					return Optional.of(json);
				} else {
					this.log.warn("Instagram feed not found {}", name);
					return Optional.empty();
				}

			} finally {
				response.close();
			}
		} catch (Exception e) {
			this.log.error("Error retrieving data from Sharepoint", e);
		}

		return Optional.empty();
	}

	/**
	 * Walks graphql.user.edge_owner_to_timeline_media.edges and builds at most maxEntries items;
	 * for example, five edges with maxEntries 3 give the first three, and maxEntries 0 or below
	 * gives an empty list.
	 */
	private List<FeedItemVO> getFeedItems(JSONObject instagramFeed, int maxEntries) {

		if (instagramFeed != null) {
			try {
				List<FeedItemVO> feedItems = new ArrayList<>();

				JSONArray entries = instagramFeed.getJSONObject("graphql").getJSONObject("user")
						.getJSONObject("edge_owner_to_timeline_media").getJSONArray("edges");
				// The account's username is read once and reused to build each post link.
				String name = instagramFeed.getJSONObject("graphql").getJSONObject("user").getString("username");

				for (int index = 0; index < maxEntries && index < entries.length(); index++) {
					FeedItemVO vo = new FeedItemVO();

					JSONObject current = entries.getJSONObject(index);

					// A post without a caption edge gets an empty text.
					JSONArray captions = current.getJSONObject("node").getJSONObject("edge_media_to_caption").getJSONArray("edges");
					vo.setContent(captions.length() > 0 ? captions.getJSONObject(0).getJSONObject("node").getString("text") : "");

					// The item image is the post's thumbnail_src value.
					vo.setImageSrc(current.getJSONObject("node").getString("thumbnail_src"));

					vo.setSource("https://www.instagram.com/" + name + "/p/"
							+ current.getJSONObject("node").getString("shortcode"));

					feedItems.add(vo);
				}

				return feedItems;
			} catch (Exception e) {
				this.log.error("Cannot parse feed", e);
			}
		}

		return new ArrayList<>();
	}

	/**
	 * Builds the template context in two steps, first the fetched items and then the raw macro
	 * parameters.
	 */
	private Map<String, Object> getTemplateContext(Map<String, String> params) {
		Map<String, Object> context = new HashMap<>();
		Optional<JSONObject> feed = getInstagramFeed(params.get("name"));

		// When the fetch fails, the feeditems key is left out entirely instead of being set to an
		// empty list.
		if (feed.isPresent()) {
			// A missing or non-numeric "entries" gives 3, its default.
			context.put("feeditems", getFeedItems(feed.get(), NumberUtils.toInt(params.get("entries"), 3)));
		}

		// Parameters are copied last, so a macro parameter named feeditems would replace the
		// fetched list.
		context.putAll(params);
		return context;
	}

	@Override
	public BodyType getBodyType() {
		// No body is accepted, so everything comes from the parameters and the remote feed.
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

}
