// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live).
package com.microsoft.live;

public class LiveOperation {
}
