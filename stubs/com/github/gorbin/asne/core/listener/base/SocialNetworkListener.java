// Stand-in for ASNE's com.github.gorbin.asne.core.listener.base.SocialNetworkListener (not served):
// what every request listener gets when the request fails.
package com.github.gorbin.asne.core.listener.base;

public interface SocialNetworkListener {
	void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
