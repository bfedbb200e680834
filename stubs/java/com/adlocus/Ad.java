// Stand-in for the AdLocus SDK's com.adlocus.Ad: the type of an ad handed to an AdListener.
package com.adlocus;

public interface Ad {
}
