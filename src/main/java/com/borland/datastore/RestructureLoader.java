package com.borland.datastore;

class RestructureLoader {
}
