package com.obsatec.streaming.model
