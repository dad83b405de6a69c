package com.borland.datastore;

class RowWriter {
}
