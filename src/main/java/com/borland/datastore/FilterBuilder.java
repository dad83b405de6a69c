package com.borland.datastore;

class FilterBuilder {
}
