/*
 * A checked exception with no fields, message or extra behaviour.
 */
package com.obrazo.alarmnew.servercontroller.command.exception;

public class CommandCanceledException extends Exception{
}
