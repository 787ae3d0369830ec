/*
 * Hands out one column's values in order, one element per call. isNextNull peeks at the current
 * element; every getter and getNull consumes it.
 */
package com.elverel.jdbc;

public interface ColumnSource
{
    boolean hasNext();

    boolean isNextNull();

    byte getByte();

    short getShort();

    int getInt();

    long getLong();

    float getFloat();

    double getDouble();

    char getChar();

    String getString();

    void getNull() throws Exception;
}
