// Stand-in for the ad SDK's com.adsdk.sdk.Ad (MobFox), which no registry serves: an ad as handed to
// AdListener. The stand-in never loads one, so none is ever made.
package com.adsdk.sdk;

public class Ad {
}
