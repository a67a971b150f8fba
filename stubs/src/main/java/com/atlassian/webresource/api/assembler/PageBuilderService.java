/* Stand-in for part of Confluence's API (web resources), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.webresource.api.assembler;

import java.util.ArrayList;
import java.util.List;

/** Records, in order and per thread, the web resource keys required while a page renders. */
public class PageBuilderService {
    private final ThreadLocal<List<String>> required = ThreadLocal.withInitial(ArrayList::new);

    public WebResourceAssembler assembler() {
        return new WebResourceAssembler(new RequiredResources(required.get()));
    }

    /** The keys required on this thread since the last call, in the order they were first required. */
    public List<String> takeRequired() {
        List<String> keys = new ArrayList<>(required.get());
        required.get().clear();
        return keys;
    }
}
