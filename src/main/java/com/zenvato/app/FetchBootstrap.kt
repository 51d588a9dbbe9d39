package com.zenvato.app
