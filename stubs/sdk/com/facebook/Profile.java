// Stand-in for the Facebook Android SDK v4 (com.facebook).
package com.facebook;

public final class Profile {
}
