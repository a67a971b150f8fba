/*
 * Carries one link item's data, either a free link or a Confluence page given by title, space and
 * URL, plus the base URL used to make that page URL absolute.
 */
package com.renlara.confluence.app.awesomemacros.component.vo;

public class LinkItemVO {
	private String link;
	private String fullPage;
	private String pageTitle;
	private String space;
	private String pageUrl;
	private String confluenceBaseUrl;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getFullPage() {
		return fullPage;
	}

	public void setFullPage(String fullPage) {
		this.fullPage = fullPage;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getSpace() {
		return space;
	}

	public void setSpace(String space) {
		this.space = space;
	}

	public String getConfluenceBaseUrl() {
		return confluenceBaseUrl;
	}

	public void setConfluenceBaseUrl(String confluenceBaseUrl) {
		this.confluenceBaseUrl = confluenceBaseUrl;
	}

	/**
	 * When pageTitle is set, the page wins and the base URL and pageUrl are joined with no
	 * separator; otherwise the raw link is returned, even if it is null.
	 */
	public String getUrlPrecedencePage() {
		if(pageTitle!=null){
			return this.confluenceBaseUrl + this.pageUrl;
		}
		return this.link;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
}
