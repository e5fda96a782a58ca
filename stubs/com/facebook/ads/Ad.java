// Stand-in for the Audience Network ads SDK, which no registry here serves: it never loads an ad.
package com.facebook.ads;

public interface Ad {
}
