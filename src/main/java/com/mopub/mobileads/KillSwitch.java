/*
 * Mediation settings holding one Future per ad network; AdapterUtil.isEnabled treats a null or
 * unfinished future as disabled. DEFAULT leaves all six null.
 */
package com.mopub.mobileads;

import com.mopub.common.MediationSettings;

import java.util.concurrent.Future;

public class KillSwitch implements MediationSettings{
    public Future<?> adMobEnabled;
    public Future<?> facebookAudienceNetworkEnabled;
    public Future<?> unityAdsEnabled;
    public Future<?> appLovinEnabled;
    public Future<?> adColonyEnabled;
    public Future<?> millennialMediaEnabled;

    public final static KillSwitch DEFAULT = new KillSwitch();
}
