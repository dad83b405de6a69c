package com.borland.datastore;

class StoreOwner extends ConnectionState {
}
