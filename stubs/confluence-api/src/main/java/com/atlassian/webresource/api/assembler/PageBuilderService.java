// Stand-in for the host's PageBuilderService: web resources a rendered page requires.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
    WebResourceAssembler assembler();

    interface WebResourceAssembler {
        RequiredResources resources();
    }

    interface RequiredResources {
        RequiredResources requireWebResource(String moduleKey);
    }
}
