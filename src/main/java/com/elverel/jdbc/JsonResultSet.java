/*
 * Names the logger of result-set metadata records.
 */
package com.elverel.jdbc;

class JsonResultSet
{
}
