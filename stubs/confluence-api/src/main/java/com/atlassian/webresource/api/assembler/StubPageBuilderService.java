// Stand-in for the host's page builder service: records the required web-resource keys.
package com.atlassian.webresource.api.assembler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StubPageBuilderService implements PageBuilderService, PageBuilderService.WebResourceAssembler,
        PageBuilderService.RequiredResources {
    private final Set<String> required = new LinkedHashSet<>();

    @Override
    public WebResourceAssembler assembler() {
        return this;
    }

    @Override
    public RequiredResources resources() {
        return this;
    }

    @Override
    public synchronized RequiredResources requireWebResource(String moduleKey) {
        // Keys are only recorded; the host writes the resources into the rendered page.
        required.add(moduleKey);
        return this;
    }

    public synchronized List<String> getRequiredWebResources() {
        return new ArrayList<>(required);
    }
}
