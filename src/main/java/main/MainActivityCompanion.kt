package main

/** The type that Java code sees for MainActivity.Companion. */
interface MainActivityCompanion
