package com.borland.datastore;

class SortedRowSource {
}
