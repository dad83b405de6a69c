package com.borland.datastore;

class IndexDescriptor {
}
