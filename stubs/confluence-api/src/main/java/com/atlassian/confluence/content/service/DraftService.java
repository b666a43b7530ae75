// Stand-in for the host's DraftService type (its members are reached by reflection).
package com.atlassian.confluence.content.service;

public interface DraftService {
}
