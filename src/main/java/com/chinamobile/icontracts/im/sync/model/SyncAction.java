package com.chinamobile.icontracts.im.sync.model;

/**  
 * @class:SyncAction
 * @description:同步动作 
 */
public enum SyncAction {
	/**
	 * 本地 数据
	 */
	ADD, //表示新增联系人
	/**
	 * toString and getMApItem write only ADD, DEL and REP; the Sever and Server values fall to
	 * their default branch.
	 */
	DEL,    //表示删除了联系人
	REP,    //表示更新了联系人
	SeverADD, //表示从服务端下来的数据，它是新加入后的数据
	SeverREP,  //表示服务端的更新的数据
	ServerDEL  //表示服务端删除的数据,意味着本地也需要删除这条数据
	}
