/*
 * The two log levels; SoapClient starts at NONE.
 */
package uk.co.galnorio.thermalib;

enum LogLevel { NONE, ALL }
