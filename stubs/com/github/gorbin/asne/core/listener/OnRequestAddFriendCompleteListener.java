// Stand-in for ASNE's com.github.gorbin.asne.core.listener.OnRequestAddFriendCompleteListener (not served). The app only names
// this type, so it carries nothing beyond the error callback.
package com.github.gorbin.asne.core.listener;

import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;

public interface OnRequestAddFriendCompleteListener extends SocialNetworkListener {
}
