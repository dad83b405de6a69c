package com.borland.datastore;

class ReadOnlyIndex {
}
