// Stand-in for a host service that this plugin imports but calls no member of.
package com.atlassian.sal.api.user;

public interface UserManager
{
}
