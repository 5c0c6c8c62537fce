package com.ixdenix.ags.repo.net.model

class TransferLeaderInfo(val groupId: Long, val userId: Long)
