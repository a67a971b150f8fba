/*
 * Renders a block macro that lists recent posts of one account from Instagram. execute checks the
 * licence, asks for the page resources, then fills the feed template from getTemplateContext. That
 * method fetches the account's JSON with getInstagramFeed, and getFeedItems turns the JSON into
 * FeedItemVO entries. A failed request or a failed parse yields an empty Optional or an empty list
 * rather than an exception, so the template still renders with the macro parameters alone.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.vo.FeedItemVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
public class InstagramFeed extends DazzleMacro {
	private final Logger log = LoggerFactory.getLogger(InstagramFeed.class);
	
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
     * The constructor stores the injected services; the licence service goes to the DazzleMacro
     * superclass, which exposes it as dazzleLicenseService.
     */
    @Autowired
    public InstagramFeed(PageBuilderService pageBuilderService,
    					 PageManager pageManager,
    					 SettingsManager settingsManager,
    					 SpaceManager spaceManager,
			 			 DateFormatService dateFormatService,
			 			 @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
    	super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.dateFormatService = dateFormatService;
        this.settingsManager = settingsManager;
    }
	/**
	 * {@inheritDoc}
	 */
    @Override
	public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {								  
    	
    	// When the add-on is unlicensed, execute renders the licence notice with the raw
    	// parameters and skips the web resource and the network call.
    	if (!dazzleLicenseService.isAddonLicensed()) {
	    	return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", params);
	    }
    	
    	// The resource must be required before the template renders, so that it is included in the
    	// page.
    	pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.vcomponents:ats-summary-resources");
        
        return VelocityUtils.getRenderedTemplate("templates/rrss-feed.vm", getTemplateContext(params));           
    }	   
    
	/**
	 * Returns the parsed response body, or empty on a non-2xx status or on any exception.
	 */
	private Optional<JSONObject> getInstagramFeed(String name) {
				
		try (final CloseableHttpClient httpclient = HttpClients.createDefault()) {
			
			// The base URL can be overridden by the awesome-macros.instagram.url system property.
			// The name is form-encoded, so the name "my shop" becomes "my+shop/?__a=1" after the
			// base.
			final HttpGet httpget = new HttpGet(System.getProperty("awesome-macros.instagram.url", "https://www.instagram.com/")+URLEncoder.encode(name, StandardCharsets.UTF_8.name())+"/?__a=1");
			
			httpget.addHeader("accept", "application/json;odata=verbose");		

			log.debug("Executing request {}", httpget.getRequestLine());
			CloseableHttpResponse response = httpclient.execute(httpget);
			try {
				log.debug("Request result {}", response.getStatusLine());
				// Only 2xx statuses are parsed. A 404, for example, logs a warning and returns
				// empty.
				if (response.getStatusLine().getStatusCode() >= 200 &&
							response.getStatusLine().getStatusCode() < 300) {
					String document = EntityUtils.toString(response.getEntity());
					
					log.debug("Document content {}", document);
					
					JSONObject json = new JSONObject(document);
					// The entity was already read by toString, so consuming it here only ensures
					// the stream is fully released after a successful parse.
					EntityUtils.consume(response.getEntity());
					return Optional.of(json);
				}
				else {
					log.warn("Instagram feed not found {}", name);
					return Optional.empty();
				}
			} finally {
				// The response is closed even when reading or parsing throws; the client itself is
				// closed by the try-with-resources.
				response.close();
			}
		} 
		catch (Exception e) {
			// Network errors and JSON syntax errors both end here, so callers cannot tell them
			// apart from a missing feed.
			log.error("Error retrieving data from Instagram", e);
			return Optional.empty();
		}
	}
			
	/**
	 * Reads graphql.user.edge_owner_to_timeline_media.edges and builds at most maxEntries items.
	 * Any missing key throws a JSONException, which is caught, and the result is then an empty
	 * list; items built before the failure are dropped.
	 */
	private List<FeedItemVO> getFeedItems(JSONObject instagramFeed, int maxEntries) {

		if (instagramFeed != null) {
			try {
	            List<FeedItemVO> feedItems = new ArrayList<>();
	            JSONArray entries = instagramFeed.getJSONObject("graphql")
                                                 .getJSONObject("user")
                                                 .getJSONObject("edge_owner_to_timeline_media")
                                                 .getJSONArray("edges");

	            String name = instagramFeed.getJSONObject("graphql")
                                           .getJSONObject("user")
                                           .getString("username");


                // Both bounds apply. With maxEntries 3 and 10 edges, three items are built; with
                // 10 and 2 edges, two. A zero or negative maxEntries gives an empty list.
                for(int index = 0; index < maxEntries && index < entries.length(); index++) {
                    FeedItemVO vo = new FeedItemVO();

                    JSONObject current = entries.getJSONObject(index);
                    JSONArray captions = current.getJSONObject("node")
                            .getJSONObject("edge_media_to_caption")
                            .getJSONArray("edges");
                    // A post without caption edges gets an empty string, never null.
                    vo.setContent(captions.length() > 0 ? captions.getJSONObject(0)
                            .getJSONObject("node")
                            .getString("text") : ""
                    );
                    vo.setImageSrc(current.getJSONObject("node").getString("thumbnail_src"));
                    // The permalink always uses the fixed public host, not the overridable base
                    // URL, and is built from the username and the post shortcode.
                    vo.setSource("https://www.instagram.com/"+name+"/p/"+current.getJSONObject("node").getString("shortcode"));

	               	feedItems.add(vo);
	            }

	            return feedItems;
	        } catch(Exception e) {
	        	log.error("Cannot parse feed", e);
	        }
		}
		return new ArrayList<>();
	}		
	
	/**
	 * Builds the Velocity context. "feeditems" is added only when a name is given and the fetch
	 * succeeds, so the template must cope with its absence.
	 */
	private Map<String, Object> getTemplateContext(Map<String, String> params) {
		
		Map<String, Object> context = new HashMap<>();	
					
		if(params.get("name") != null) {
			Optional<JSONObject> feed = getInstagramFeed(params.get("name"));
		
			// Falls back to 3 when "entries" is missing or not numeric. For example, "5" gives 5
			// and "abc" gives 3.
			int entries = NumberUtils.toInt(params.get("entries"), 3);
				
			if (feed.isPresent()) {
				context.put("feeditems", getFeedItems(feed.get(), entries));
			}
		}
						
		// The parameters are copied last, so a parameter named "feeditems" would replace the
		// fetched list.
		context.putAll(params);

		return context;
	}		

    @Override
    public BodyType getBodyType() {
        // The macro takes no body.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }   
}
