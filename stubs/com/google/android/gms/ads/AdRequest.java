// Stand-in for the AdMob ad request and its builder: it carries nothing, as no ad is fetched.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
    public static class Builder
    {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
        {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
