// Stand-in for the iBATIS DAO framework's com.ibatis.dao.client.Dao: the marker every DAO implements.
package com.ibatis.dao.client;

public interface Dao {
}
