${querySql}
