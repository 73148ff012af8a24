// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2).
package com.box.boxjavalibv2.exceptions;

public class AuthFatalFailureException extends Exception {
}
