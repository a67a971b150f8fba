/* Stand-in for part of Confluence's API (spring-scanner annotations), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.plugin.spring.scanner.annotation.component;

public @interface ConfluenceComponent {
}
