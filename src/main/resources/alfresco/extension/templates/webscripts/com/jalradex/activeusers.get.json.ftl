{"users": ${users?c}}
