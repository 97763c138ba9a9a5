// Stand-in for Google's com.google.errorprone.annotations.ResultIgnorabilityUnspecified (marks a method whose result may or may not be ignored; no runtime effect), which no served package holds.
package com.google.errorprone.annotations;

public @interface ResultIgnorabilityUnspecified {}
