package com.caldenia.gateway
