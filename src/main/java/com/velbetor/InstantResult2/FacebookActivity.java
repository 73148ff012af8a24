/*
 * Declares FacebookActivity as an empty class with no fields or methods.
 */
package com.velbetor.InstantResult2;

public class FacebookActivity {
}
