package com.mivorio.dev258918.app241386;
