package com.example.new_sonic
