package com.ixdenix.ags.repo.net.model

class BlockId(val blockId: Long)
