[
  {"package": "com.example.photoframes", "iconURL": "http://www.suggestions.example/mobile/android/icons/photoframes.png", "weight": 3},
  {"package": "com.example.hairstyles", "iconURL": "http://www.suggestions.example/mobile/android/icons/hairstyles.png", "weight": 2},
  {"package": "com.example.nailcolors", "iconURL": "http://www.suggestions.example/mobile/android/icons/nailcolors.png", "weight": 1},
  {"package": "com.example.retired", "iconURL": "http://www.suggestions.example/mobile/android/icons/retired.png", "weight": 0}
]
