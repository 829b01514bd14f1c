// Stand-in for the host's application properties: only the base URL that this plugin reads.
package com.atlassian.sal.api;

public interface ApplicationProperties
{
    String getBaseUrl();
}
